# The chest: opens and gives one potion.
proc touch
call map.openBox 1
# bag kind, item id, count, show the popup
call map.addGoods 0 1 1 true
call main.return
end
