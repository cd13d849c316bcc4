proc five
	end
