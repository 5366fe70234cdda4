Congratulations! 
 You have beaten the medium table. The hard table is now open.