proc four
	end
