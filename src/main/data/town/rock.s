# The rock: built by its own script; walking into it breaks it open and clears the way.
proc main
call self.initKSpriteX "/role/rock.sprite" "/role/rock.png"
end

proc touch
# wait for the animation, rock id
call map.openRock true 2
call map.delRock 2
call main.return
end
