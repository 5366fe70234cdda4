Four players, 52 cards, thirteen each. You sit at the bottom of the table. 
 Suits: diamonds, spades, hearts and clubs. 
 Passing: before each deal is played you pass three cards, to the left on the first deal, across on the second, to the right on the third. Every fourth deal nobody passes. 
 Play: the two of clubs leads the first trick. Follow the suit that was led when you can; otherwise play any card. Hearts may not be led before a heart has been played. The highest card of the suit led takes the trick, and its taker leads the next one. 
 Points: each heart you take costs 1 point and the queen of spades 13. Whoever takes all 26 points has shot the moon: every other player gets 26 points instead. 
 The game ends when someone reaches 100 points. The player with the fewest points wins. 
 Levels: there are three, Easy, Medium and Hard. Win a level to open the next one. 
 Controls: left and right (4 and 6) move the hand cursor, fire (5) picks or plays the card under it. Cards you may not play are skipped. On your turn a soft key opens the pause menu. In the menus up and down or left and right choose, fire selects, the left soft key goes back. The touch pad under the table has the same keys.