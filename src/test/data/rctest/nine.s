proc nine
	end
