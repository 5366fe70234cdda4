Champion! 
 You have won at the hard table and completed the game.