/*
 * Runs the shared LoaderStart tests under the "forge" loader name.
 */
package za.co.weldedor.neroarcade.loader;

class ForgeStartTest extends LoaderStart {
    @Override
    String loader() {
        return "forge";
    }
}
