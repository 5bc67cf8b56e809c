package daot;

/** Stand-in for the titan-power mod's powers. */
public enum TitanPowerType {
	FOUNDING("Founding Titan"), ATTACK("Attack Titan"), COLOSSAL("Colossal Titan"), ARMORED("Armored Titan"), FEMALE("Female Titan");

	private final String displayName;

	TitanPowerType(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
