# -*- coding: utf-8 -*-
# The dummy lexicon: text key -> text, read by mechanics.localization.LanguageTests, which draws
# these texts in the boxes the menu gives them. It holds only the keys that LanguageTests draws.
lexicon = {
	"menu.MainMenu.MenuTitle" : "Sulphur Nimbus",
	"menu.MainMenu.ContinueButton" : "Continue",
}
