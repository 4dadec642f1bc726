# -*- coding: utf-8 -*-
# The english lexicon: text key -> text, read by mechanics.localization.Language. Keys the game asks
# for that are not here are written to english_missing.txt beside this file, in this file's entry
# form, ready to be translated and moved in.
lexicon = {
}

def isAre(n):
	return "is" if int(n) == 1 else "are"

def quant(noun, n):
	n = int(n)
	if not isinstance(noun, basestring):
		noun = name(noun)
	if n != 1:
		noun += "es" if noun.endswith(("s", "x", "ch", "sh")) else "s"
	return "%d %s" % (n, noun)
