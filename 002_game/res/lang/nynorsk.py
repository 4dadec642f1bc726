# -*- coding: utf-8 -*-
# The nynorsk lexicon: text key -> text, read by mechanics.localization.Language. Keys the game asks
# for that are not here are written to nynorsk_missing.txt beside this file, in this file's entry
# form, ready to be translated and moved in. Text with letters outside ASCII goes in u"" strings.
lexicon = {
	"main.GameStateManager.LoadScreenInitFramework" : "Startar rammeverket",
	"menu.MainMenu.MenuTitle" : "Sulphur Nimbus",
	"New Game" : "Nytt spel",
	"menu.MainMenu.ContinueButton" : "Hald fram",
	"Options" : "Innstillingar",
	"Mods" : "Modifikasjonar",
	"Quit" : "Avslutt",
	"menu.MainMenu.ReleaseNo" : u"Utgåve [_1] - [_2]",
	"666" : "Det [isAre, _2] [quant, _1, _2] \t",
}

def isAre(n):
	return u"er"

def quant(noun, n):
	n = int(n)
	if not isinstance(noun, basestring):
		noun = name(noun)
	return u"%d %s" % (n, noun)
