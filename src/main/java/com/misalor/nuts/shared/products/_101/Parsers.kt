package com.misalor.nuts.shared.products._101

import com.misalor.nuts.shared.ICardJson
import com.misalor.nuts.shared.products.DefaultT10Parser
import com.misalor.nuts.shared.products.DefaultT20Parser

/** Refrigerator card from T10 state: its run state, as the default T10 parser reads it. */
class T10Parser : ICardJson by DefaultT10Parser()

/** Refrigerator card from T20 state: its run state, as the default T20 parser reads it. */
class T20Parser : ICardJson by DefaultT20Parser()
