package org.rensalix.shadowkits.config

import com.google.gson.reflect.TypeToken

class KitsConfigLoadJsonClosure : TypeToken<Any>()
