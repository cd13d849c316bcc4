# The title menu: cover, "press any key", the entries (one /logo/wordsN.png each) and their pages.
proc init
call self.addFengMian "/logo/cover.png"
# sprite file first, its image last
call self.addFengMianKSpriteX "/logo/coverAnim.sprite" "/logo/coverAnim.png"
call self.addSelectButton "/logo/select.sprite" "/logo/select.png"
call self.addAnyStart "/logo/anyStart.png"
call self.initLogo5 "/logo/more.png"
call self.getSelectNum 7
# entry i shows /logo/words<N>.png, N in entry order
call self.addSelectImage 0 1 2 3 4 5 6
call self.registerNewGame 0
call self.registerReadMS 1
call self.registerAbout 2
call self.registerHelp 3
call self.registerMore 4
call self.registerVolume 5
call self.registerExite 6
# exit asks 确定退出 and then ends without a second page
call self.endGame "" false
call self.initEnd
end
proc About
call self.synopsis "<yellow>关于<yellow/>/n猎人与战车的角色扮演游戏。/n版本 1.0/n方向键翻动，右软键返回。"
end
proc help
call self.synopsis "<yellow>帮助<yellow/>/n方向键：行走、选择/n确定键：对话、调查、确认/n左软键：打开游戏菜单/n右软键：返回/n数字键2、4、6、8：同方向键/n数字键5：同确定键/n/n<yellow>游戏菜单<yellow/>/n乘降：上下战车、牵引战车/n状态：查看队员和战车/n装备：更换或卸下装备/n道具：使用或丢弃道具/n改造：花钱改造装备/n芯片：查看得到的芯片/n任务：查看接到的任务/n设置：存档、读档、音量、帮助/n退出：回到标题画面/n/n上下键翻动，右软键返回。"
end
proc moreGame
call self.more "http://localhost/more-games" false
end
