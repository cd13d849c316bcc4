# The shop counter: the SMS purchase page of a money pack; the money comes only when the purchase went through.
proc main
call note.initSms
call note.getBuyTKResult
push result
push 1
cmp eq
jz unpaid
call main.addMoney 10000
call map.say 0 "得到10000金钱。" 0 1 0 0
call main.return
end
unpaid:
call map.say 0 "没有买成，欢迎下次再来。" 0 1 0 0
call main.return
end
