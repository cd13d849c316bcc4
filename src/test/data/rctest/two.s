proc two
	end
