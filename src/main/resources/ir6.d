You did not win this game. 
 Keep your points low and try again.