/*
 * Stand-in for the app framework that loads the module, which is not rebuilt here: it keeps each
 * module function under its name so that the host can call it by name with its arguments.
 */
package unnamed

abstract class BaseModule {
    abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(build: ModuleDefinition.() -> Unit) {
    var name = ""
    private val functions = HashMap<String, (List<Any?>) -> Any?>()

    init { build() }

    fun Name(name: String) {
        this.name = name
    }

    @Suppress("UNCHECKED_CAST")
    fun <A, B> Function(name: String, body: (A, B) -> Any?) {
        functions[name] = { args -> body(args[0] as A, args[1] as B) }
    }

    fun call(name: String, vararg args: Any?) = functions.getValue(name)(args.toList())
}
