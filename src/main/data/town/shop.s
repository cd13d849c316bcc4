# The shopkeeper: on the first visit a welcome gift (money and a chip), then buy items, buy equipment or sell.
proc main
call self.initKSpriteX "/role/npc1.sprite" "/role/npc2.png"
call self.initHeadPic "/role/face.sprite" "/role/face3.png"
call self.addToMap
end

proc touch
call self.faceToPlayer
call event.getLabel 2
push result
push 0
cmp eq
jz open
call map.say 5 "新来的猎人?这点钱和这块芯片拿去用吧。" 0 1 0 0
call main.addMoney 100
# chip id, show the 获得 message
call main.addChip 1 true
call event.setLabel 2 1
open:
call map.say 5 "要点什么?" 0 1 0 0
call main.toSelect "买道具,买装备,卖东西,离开"
call main.getSelect
push result
push 0
cmp eq
jz notItems
# shop id in /data/shop.db, two unused numbers
call map.enterShop 1 0 0
call main.return
end
notItems:
push result
push 1
cmp eq
jz notEquipment
call map.enterShop 2 0 0
call main.return
end
notEquipment:
push result
push 2
cmp eq
jz leave
call map.saleGoods
call main.return
end
leave:
call main.return
end
