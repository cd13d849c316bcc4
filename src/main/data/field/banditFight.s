# The bandit's battle script, run once his turret (monster 3) has lost 10 HP: a white flash, then the battle goes on.
proc main
call main.whiteScreen 3
# so that it does not run again
call self.alterOffHP 9999
call self.returnState
end
