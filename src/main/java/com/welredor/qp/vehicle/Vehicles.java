/*
 * Keeps one process-wide static list of vehicles that all callers share. setVehicleList replaces
 * the contents in place, so a list reference taken earlier from getVehicleList sees the change.
 * Plates are matched case-insensitively. The first entry serves as the default vehicle.
 */
package com.welredor.qp.vehicle;

import java.util.ArrayList;
import java.util.Locale;

public class Vehicles {
	private static ArrayList<Vehicle> vehicleList = new ArrayList<Vehicle>();

	public static ArrayList<Vehicle> getVehicleList() {
		return vehicleList;
	}

	/**
	 * A null argument just empties the list.
	 */
	public static void setVehicleList(ArrayList<Vehicle> vehicles) {
		vehicleList.clear();
		if (vehicles != null) {
			vehicleList.addAll(vehicles);
		}
	}

	public static void addInitialVehicle(Vehicle v) {
		vehicleList.add(v);
	}

	public static boolean isPlateInList(String licencePlate) {
		// Only the argument is trimmed, not the stored plates; a null argument throws
		// NullPointerException.
		licencePlate = licencePlate.toUpperCase(Locale.getDefault()).trim();

		for (Vehicle v : getVehicleList()) {
			if (v.getPlate().equalsIgnoreCase(licencePlate)) {
				return true;
			}
		}
		return false;
	}

	public static Vehicle getVehicleFromPlate(String licencePlate) {
		licencePlate = licencePlate.toUpperCase(Locale.getDefault()).trim();

		for (Vehicle v : getVehicleList()) {
			if (v.getPlate().equalsIgnoreCase(licencePlate)) {
				return v;
			}
		}
		return null;
	}

	public static int getVehicleListLength() {
		return getVehicleList().size();
	}

	public static Vehicle getDefaultVehicle() {
		return vehicleList.size() > 0 ? vehicleList.get(0) : null;
	}
}
