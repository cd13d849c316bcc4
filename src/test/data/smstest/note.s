# scripts of SmsPurchaseJobTest; "self" is the SMS menu (note)

# a purchase list of seven entries: id, text
proc seven
call self.initButton 7
call self.addNoteButton 1 "一"
call self.addNoteButton 2 "二"
call self.addNoteButton 3 "三"
call self.addNoteButton 4 "四"
call self.addNoteButton 5 "五"
call self.addNoteButton 6 "六"
call self.addNoteButton 7 "七"
call self.toNoteDraw

# a page with rows to choose from: its text, then each row (note, title, number of SMS), the rows, the id
proc rows
call self.setNoteAString "资费：2元。" "" "甲" 1 "" "乙" 2 2 30
