# The SMS purchase menu (SmsNoteMenu, object "note"). Each offer is a page with its price; the left soft key
# confirms and sends one SMS, the right soft key goes back. Only a send that the phone reports as sent
# (state 2) grants anything; a failed send (state 3) says so and shows the page again.
# getSelect answers the entry's id in the button list, or the code it was opened with:
# 10 revive after a lost battle, 11 the shop counter on the map (note.initSms), 13 escape by bombing.

# the button list: id, text
proc init
call self.initButton 3
call self.addNoteButton 1 "金钱加倍"
call self.addNoteButton 2 "遇敌护盾"
call self.addNoteButton 3 "购物九折"
call self.toNoteDraw
end

# the page of the chosen offer: text, id, number of SMS
proc main
call self.getSelect
push result
push 10
cmp eq
jz notRevive
call self.setNoteString "<yellow>全队复活<yellow/>/n队伍立刻满血复活，继续这场战斗。/n资费：2元，发送1条短信。/n左软键购买，右软键放弃。" 10 1
end
notRevive:
call self.getSelect
push result
push 11
cmp eq
jz notShop
call self.setNoteString "<yellow>金钱礼包<yellow/>/n立刻得到10000金钱。/n资费：2元，发送1条短信。/n左软键购买，右软键返回。" 11 1
end
notShop:
call self.getSelect
push result
push 13
cmp eq
jz notBomb
call self.setNoteString "<yellow>全屏轰炸<yellow/>/n炸毁全部敌人，结束这场战斗。/n资费：2元，发送1条短信。/n左软键购买，右软键放弃。" 13 1
end
notBomb:
call self.getSelect
push result
push 1
cmp eq
jz notMoney
call self.setNoteString "<yellow>金钱加倍<yellow/>/n战斗得到的金钱加倍。/n资费：2元，发送1条短信。/n左软键购买，右软键返回。" 1 1
end
notMoney:
call self.getSelect
push result
push 2
cmp eq
jz notShield
call self.setNoteString "<yellow>遇敌护盾<yellow/>/n打开护盾后在野外行走不再遇敌。/n资费：2元，发送1条短信。/n左软键购买，右软键返回。" 2 1
end
notShield:
call self.setNoteString "<yellow>购物九折<yellow/>/n商店里的东西都打九折。/n资费：2元，发送1条短信。/n左软键购买，右软键返回。" 3 1
end

# the left soft key on a page: send, then grant only what was paid for
proc sms
call self.toSendCue "正在发送短信，请稍候……"
# number, text
call self.sendSMS "13000000000" "test"
push result
push 2
cmp eq
jz failed
call self.toNoteCue "购买成功！" 20
call self.getSelect
push result
push 10
cmp eq
jz paidNotRevive
call self.reliveAll
end
paidNotRevive:
call self.getSelect
push result
push 11
cmp eq
jz paidNotShop
call self.setBuyTKResult
call self.toReturn
end
paidNotShop:
call self.getSelect
push result
push 13
cmp eq
jz paidNotBomb
call self.toReturn
end
paidNotBomb:
call self.getSelect
push result
push 1
cmp eq
jz paidNotMoney
call self.setMoneyMultiple 100
call self.loadMain
end
paidNotMoney:
call self.getSelect
push result
push 2
cmp eq
jz paidNotShield
call self.setShield
call self.loadMain
end
paidNotShield:
call self.setDiscount 10
call self.loadMain
end
failed:
call self.toNoteCue "短信发送失败，购买没有完成。" 30
call self.loadDesc
end
