package org.rensalix.shadowkits.config

import com.google.gson.reflect.TypeToken

class KitsConfigLoadOrCreateJsonLoadedClosure : TypeToken<Any>()
