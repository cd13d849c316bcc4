# The road south: fade to black, the field, the party at its entrance.
proc main
call main.toEffect 1
call temp.loadMapScript "/field/field.s"
call map.setPlayerTo 5 3
call map.linkTeamPos
call main.toBlack true
call main.toEffect 2
call main.toBlack false
# the transition hid the banner that the map's script raised: raise it again
call map.showMapName "荒野" 100
call main.return
end
