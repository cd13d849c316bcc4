# Run after a lost battle: the fallen hunters stand up again, every hunter is healed in full and the tanks are repaired.
proc main
call self.reLivePlayer
# operateHP NUMBER MODE: mode 1 heals fully
call self.operateHP 0 1
# repairAllTK -1: every tank
call self.repairAllTK -1
end
