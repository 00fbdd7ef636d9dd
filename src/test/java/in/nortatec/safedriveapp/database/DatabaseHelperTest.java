/*
 * Robolectric tests for DatabaseHelper's local tables: vehicles looked up, updated and deleted by
 * IMEI, trips stored with their route points as JSON, and a full drop of every table. Each test
 * gets a helper on the Robolectric application, with both tables created first, because the
 * inserts and reads below expect them to exist.
 */
package in.nortatec.safedriveapp.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import in.nortatec.safedriveapp.models.TripModel;
import in.nortatec.safedriveapp.models.VehicleModel;

/* The local tables every job keeps its data in. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper db;

    @Before
    public void open() {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.createVehiclesTable();
        db.createTripsTable();
    }

    /**
     * Builds a vehicle with only id, IMEI and name set; its other fields keep the model's
     * defaults.
     */
    private VehicleModel vehicle(String id, String imei, String name) {
        VehicleModel vehicle = new VehicleModel();
        vehicle.setVehicleId(id);
        vehicle.setIMEINumber(imei);
        vehicle.setVehicleName(name);
        return vehicle;
    }

    @Test
    public void vehiclesAreFoundUpdatedAndDeletedByImei() {
        db.insertVehicleData(vehicle("v1", "356000000000001", "Swift"));
        db.insertVehicleData(vehicle("v2", "356000000000002", "City"));
        assertEquals(2, db.getVehicleData().size());
        assertEquals("v2", db.getVehicleData("356000000000002").getVehicleId());
        // An unknown IMEI gives back a model whose id is null rather than a null model, so callers
        // must check the id.
        assertNull(db.getVehicleData("999").getVehicleId());

        VehicleModel renamed = vehicle("v2", "356000000000002", "Honda City");
        renamed.setIsDefault(1);
        db.updateVehicleData(renamed);
        VehicleModel found = db.getVehicleData("356000000000002");
        assertEquals("Honda City", found.getVehicleName());
        assertEquals(1, found.getIsDefault());
        // The first vehicle keeps its old name, so the update changed only the row of the vehicle
        // it was given.
        assertEquals("Swift", db.getVehicleData("356000000000001").getVehicleName());

        db.deleteVehicleData("356000000000001");
        assertEquals(1, db.getVehicleData().size());
        assertNull(db.getVehicleData("356000000000001").getVehicleId());
    }

    @Test
    public void tripsAreReadBackWithTheirPoints() {
        TripModel trip = new TripModel();
        trip.setTripId("t1");
        trip.setTripStartAddress("MG Road");
        trip.setTripStatus("closed");
        // The second point lies at 0,0, and the size check below expects getPoints to leave it
        // out, keeping one point.
        trip.setPointsJSON("[{\"latitude\":\"12.971599\",\"longitude\":\"77.594566\"},{\"latitude\":\"0\",\"longitude\":\"0\"}]");
        ArrayList<TripModel> trips = new ArrayList<>();
        trips.add(trip);
        db.insertTrips(trips);

        ArrayList<TripModel> stored = db.getTripsList();
        assertEquals(1, stored.size());
        assertEquals("MG Road", stored.get(0).getTripStartAddress());
        assertEquals("closed", stored.get(0).getTripStatus());
        assertEquals(1, stored.get(0).getPoints().size());
        // Coordinates are written as strings in the JSON but read back as doubles, compared here
        // within 1e-6.
        assertEquals(77.594566, stored.get(0).getPoints().get(0).longitude, 1e-6);
    }

    @Test
    public void dropAllTablesEmptiesEverything() {
        db.insertVehicleData(vehicle("v1", "356000000000001", "Swift"));
        db.dropAllTables();
        // Both tables are created again after the drop, since the reads below need them to exist.
        db.createVehiclesTable();
        db.createTripsTable();
        assertTrue(db.getVehicleData().isEmpty());
        assertTrue(db.getTripsList().isEmpty());
    }
}
