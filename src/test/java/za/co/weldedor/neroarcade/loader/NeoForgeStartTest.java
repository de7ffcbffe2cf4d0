package za.co.weldedor.neroarcade.loader;

/**
 * Runs the LoaderStart checks under the "neoforge" platform.
 */
class NeoForgeStartTest extends LoaderStart {
    @Override
    String loader() {
        return "neoforge";
    }
}
