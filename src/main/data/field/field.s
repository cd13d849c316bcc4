# The field's script: the map.
proc main
call map.loadMap "/field/field.map"
# the field's music, which a battle here hands back when it ends
call main.playMusic "/music/field.mid"
# a bandit (id 9, his script, tile x, y) in the south-east corner: touching him starts a battle
call map.addEnemy 9 "/field/bandit.s" 9 8
call map.showMapName "荒野" 100
# a loaded save runs only this procedure: hand the player the keys, let random battles check, and put
# the map on the screen stack with its listener
call map.setControl true
call map.setMapShow
call main.showMap
end
