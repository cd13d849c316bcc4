# The town's script: the map, the elder, a chest and a rock.
# The tests walk row 5 (columns 1-6), row 7 (columns 1-13), column 4 (rows 3-8), column 6 (rows 5-10) and (7, 10): keep those tiles free.
proc main
call map.loadMap "/town/town.map"
# id, script, tile x, tile y
call map.addNpc 1 "/town/elder.s" 4 2
# the shopkeeper (menu helper: shop, chip)
call map.addNpc 5 "/town/shop.s" 2 6
call map.addBox 1 "/town/box1.s" 7 5
call map.addRock 2 "/town/rock.s" 4 8
# text, frames
call map.showMapName "小镇" 100
# a loaded save runs only this procedure: hand the player the keys, let random battles check, and put
# the map on the screen stack with its listener
call map.setControl true
call map.setMapShow
call main.showMap
end
