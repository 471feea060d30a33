// Stand-in watch, run as a program: --host 127.0.0.1 --props watch.properties --data <dir> [--apk <file>]...
// Opens pairing at start and prints the code; type "pair" for a new code, "quit" to stop (without a
// console it runs until it is stopped).
package io.github.solvolor.glucose.watch

import java.io.File
import java.util.Properties

fun main(args: Array<String>) {
    val options = args.toList().chunked(2).groupBy({ it[0] }, { it.getOrElse(1) { "" } })
    fun option(name: String) = options[name]?.last() ?: error("Missing $name")
    val props = Properties().apply { File(option("--props")).reader().use { load(it) } }
    val watch = StandInWatch(option("--host"), props, File(option("--data")))
    options["--apk"].orEmpty().forEach { println("Install ${File(it).name}: ${watch.install(File(it))}") }
    println("Stand-in watch ${watch.serviceName}: wireless debugging on ${option("--host")}:${watch.connectPort}")
    fun pair() = println("Pair new device: code ${watch.openPairing()} on ${option("--host")}:${watch.pairingPort}")
    pair()
    while (true) {
        when (readlnOrNull()?.trim()) {
            null -> Thread.sleep(Long.MAX_VALUE)
            "quit" -> break
            "pair" -> pair()
        }
    }
    watch.close()
}
