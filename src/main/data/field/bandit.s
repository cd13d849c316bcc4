# A bandit that roams a corner of the field and runs at the party; touching him starts a battle with a battle script.
proc main
call self.initKSpriteX "/role/bandit.sprite" "/role/bandit.png"
call self.addToMap
end

proc touch
# enterBattleBy: monster ids, their number, ultimate allowed, boarding allowed, background 1, random number (0 = no),
# revive after a defeat (1), the battle script, the monster it watches, the HP it must lose, true = with a script
call main.enterBattleBy 1 3 2 true true 1 0 1 "/field/banditFight.s" 3 10 true
call main.isWin
push result
jz lost
# say: speaker (0 = nobody), text, look frame (-1 none), box place, (unused), portrait (-1 none)
call map.say 0 "强盗被打跑了。" -1 1 0 -1
call map.delEnemy 9
call main.return
end
lost:
call map.say 0 "强盗抢走了一些东西,扬长而去。" -1 1 0 -1
call map.delEnemy 9
call main.return
end
