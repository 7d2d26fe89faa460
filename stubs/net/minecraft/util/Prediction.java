// Stand-in for Minecraft's Prediction (host API): who predicts a dropped item.
package net.minecraft.util;

public enum Prediction { SERVER_ONLY, CLIENT_AND_SERVER }
