# scripts of MapRulesTest, on the town of a new game: "self" is an NPC, "map" the map
proc wander
	call self.setMove 12 7 1 0

proc leave
	call map.delNpc 1 101

proc leaveTeam
	call map.removeTeam 0

proc heal
	call map.resumeRoleHP
	call map.resumeTankSX 5
