# The countdown of the signal post reached zero: it stops, and so does the alarm.
proc main
call map.clearRegister
call main.stopMusic
call map.say 0 "时间到！警报停了。" 0 1 0 0
end
