The medium table. 
 These opponents count the cards and know when to drop the queen of spades. Pass your dangerous cards with care.