# -*- coding: utf-8 -*-
# The english lexicon: text key -> text, read by mechanics.localization.Language. Keys the game asks
# for that are not here are written to english_missing.txt beside this file, in this file's entry
# form, ready to be translated and moved in.
lexicon = {
}
