package org.rensalix.shadowkits.config

import com.google.gson.reflect.TypeToken

class KitsConfigLoadConfigInlinedLoadOrCreateJsonClosure : TypeToken<KitsConfig.Config>()
