/*
 * Runs the shared LoaderStart tests under the "fabric" loader name.
 */
package za.co.weldedor.neroarcade.loader;

class FabricStartTest extends LoaderStart {
    @Override
    String loader() {
        return "fabric";
    }
}
