# The elder: asks for help once; after a yes he only points the way.
proc main
call self.initKSpriteX "/role/npc1.sprite" "/role/npc1.png"
call self.initHeadPic "/role/face.sprite" "/role/face2.png"
call self.addToMap
end

proc touch
call self.faceToPlayer
call event.getLabel 1
push result
push 0
cmp eq
jz helped
# say: speaker, text, bubble action, box place, (unused), portrait (-1 none)
call map.say 1 "#,你来得正好。<red>南边的荒野</red>最近不太平。" 0 1 0 0
call main.toSelect "帮忙,不帮"
call main.getSelect
push result
push 0
cmp eq
jz refused
call map.say 1 "多谢!去南边的路口就能到<yellow>荒野</yellow>。" 0 1 0 0
# mission id, name, text
call main.appendMission 0 "荒野探查" "去南边的荒野看看。"
# flag index, value
call event.setLabel 1 1
call main.return
end
refused:
call map.say 1 "那就等你改主意吧。" 0 1 0 0
call main.return
end
helped:
call map.say 1 "荒野就在南边的路口,小心些。" 0 1 0 0
call main.return
end
