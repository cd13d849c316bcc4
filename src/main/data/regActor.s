# The actor registry: hunters (map sprite, battle sprite, portrait) and tanks (map sprite, battle sprite).
proc main
call self.regActorTotal 2
# id, map sprite, map image, battle sprite, battle image, portrait sprite, portrait image, index
call self.regActor 100 "/role/hero.sprite" "/role/hero.png" "/battle/role/hero.sprite" "/battle/role/hero.png" "/role/face.sprite" "/role/face0.png" 0
call self.regActor 101 "/role/hunter2.sprite" "/role/hunter2.png" "/battle/role/hunter2.sprite" "/battle/role/hunter2.png" "/role/face.sprite" "/role/face1.png" 1
call self.regTkActorTotal 1
# id, map sprite, map image, battle sprite, battle image, index
call self.regTkActor 123 "/role/tank1.sprite" "/role/tank1.png" "/battle/role/tank1.sprite" "/battle/role/tank1.png" 0
end
