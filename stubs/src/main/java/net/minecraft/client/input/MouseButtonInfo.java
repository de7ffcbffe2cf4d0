// Stand-in for Minecraft's MouseButtonInfo: which mouse button (GLFW: 0 left, 1 right, 2 middle) with which modifiers (1 = shift).
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
