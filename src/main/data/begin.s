# A new game: the town, the hero (who takes the name given), a second hunter and a tank parked in the town.
proc main
call temp.loadMapScript "/town/town.s"
call map.appendActor 100
call map.appendActor 101
# each hunter gets a pistol (category 1, id 1, count, no popup) and wears it (hunter id, slot 1 = weapon, category 1)
call map.addGoods 1 1 2 false
call main.wearEquipment 100 1 1
call main.wearEquipment 101 1 1
# tank id, tile x, tile y
call map.appendTkActor 123 5 7
# leader's tile x, y
call map.setPlayerTo 4 5
call map.linkTeamPos
call map.setControl true
call map.setMapShow
# the town's script put the map on the stack hidden (showMap); a transition shows it
call main.toBlack true
call main.toEffect 2
call main.toBlack false
# the transition hid the banner that the town's script raised: raise it again
call map.showMapName "小镇" 100
end
