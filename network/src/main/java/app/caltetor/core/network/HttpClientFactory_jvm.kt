package app.caltetor.core.network

import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.cio.CIO

/** The JVM uses the CIO engine. */
fun platformEngine(): HttpClientEngineFactory<*> = CIO
