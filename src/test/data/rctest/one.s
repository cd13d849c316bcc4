proc one
	end
