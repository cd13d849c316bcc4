# The start: a logo, then the logos with the music question (soft keys), then the title menu.
proc main
call self.toDraw
# initImage DELAY BGCOLOUR IMAGE: the image on a black ground for DELAY frames
call self.initImage 16 1 "/logo/logo0.png"
# the logos show for 8 frames, then 是否开启音乐 waits for 否 (left soft key) or 是 (right soft key)
call self.initLogo1 "/logo/logo1.png"
call self.initLogo2 "/logo/logo2.png"
call self.initLogo3 "/logo/logo3.png"
call self.initDelay 8
call self.initMusic "/music/title.mid"
call self.toMainMenu
end
