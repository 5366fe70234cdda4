Welcome to the table! 
 Your three opponents are friendly players who are learning the game too. Keep your points low, watch out for the queen of spades and win the game to open the next level.