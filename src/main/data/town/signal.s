# The signal post: an alarm plays, the town fades out and back, a white flash, the screen shakes, and a
# countdown starts; at zero /town/timeUp.s runs.
proc main
call main.playMusic "/music/alarm.mid"
call main.toEffect 1
call main.toBlack true
call main.toEffect 2
call main.toBlack false
# frames
call main.whiteScreen 6
# y offset, on, frames, x offset
call main.bIsScreenVibrate 2 true 30 2
# the script run at zero, then the time (units of two frames)
call map.registerTime "/town/timeUp.s" 30
call main.return
end
