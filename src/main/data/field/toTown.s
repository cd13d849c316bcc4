# The road north: fade to black, the town, the party at its south road.
proc main
call main.toEffect 1
call temp.loadMapScript "/town/town.s"
call map.setPlayerTo 7 9
call map.linkTeamPos
call main.toBlack true
call main.toEffect 2
call main.toBlack false
# the transition hid the banner that the map's script raised: raise it again
call map.showMapName "小镇" 100
call main.return
end
