Well played! 
 You have won the easy table. The medium table is now open, with sharper opponents.