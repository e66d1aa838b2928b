package com.misalor.nuts.shared.products._603

import com.misalor.nuts.shared.ICardJson
import com.misalor.nuts.shared.products.DefaultT20Parser

/** Cloud gateway card from T20 state: its run state, as the default T20 parser reads it. */
class T20Parser : ICardJson by DefaultT20Parser()
