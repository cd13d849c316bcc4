# scripts of ScriptRulesTest; "self" is the test's listener
proc args
	call self.take 1 2 "three"

proc branch
	call self.ask
	push result
	push 0
	cmp eq
	jz other
	call self.mark "zero"
	end
other:
	call self.mark "other"

proc pause
	call self.wait
	call self.mark result

proc named
	call vmtest.mark "named"

# "self" is an Actor here: hp, name, speed, x, y, frame, direction, kind
proc actorOne
	call self.initActor 100 "one" 0 0 0 0 0 0
	call self.addActor

proc actorTwo
	call self.initActor 100 "two" 0 0 0 0 0 0
	call self.addActor
