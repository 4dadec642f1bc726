# -*- coding: utf-8 -*-
# The nynorsk lexicon: text key -> text, read by mechanics.localization.Language. Keys the game asks
# for that are not here are written to nynorsk_missing.txt beside this file, in this file's entry
# form, ready to be translated and moved in.
lexicon = {
}
