package com.misalor.nuts.shared.products._1001

import com.misalor.nuts.shared.ICardJson
import com.misalor.nuts.shared.products.DefaultT10Parser

/** Hub card from T10 state: its run state, as the default T10 parser reads it. */
class T10Parser : ICardJson by DefaultT10Parser()
