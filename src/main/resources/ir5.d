The hard table was too strong this time. 
 Try again: every game is a new deal.