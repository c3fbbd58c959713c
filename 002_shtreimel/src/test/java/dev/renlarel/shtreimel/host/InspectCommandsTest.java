package dev.renlarel.shtreimel.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * List, info and completion on NeoForge against one ship made at start.
 */
class InspectCommandsTest {

    static ServerFixture server;
    static UUID boat;

    @BeforeAll
    static void start() throws Exception {
        server = ServerFixture.neoForge();
        boat = server.ship("boat", 10, 64, 10, 3);
        server.tick(5);
    }

    @Test
    void listShowsTheShip() throws Exception {
        String out = server.run("/shtreimel list");
        assertTrue(out.contains(boat.toString()) && out.contains("\"boat\""), out);
    }

    @Test
    void infoDescribesTheShipAndRefusesABadUuid() throws Exception {
        String out = server.run("/shtreimel info " + boat);
        assertTrue(out.contains(boat.toString()), out);
        // The ship's name is not accepted. Info takes only a UUID.
        assertTrue(server.run("/shtreimel info boat").contains("Not a valid UUID."));
    }

    @Test
    void infoCompletesTheLoadedShipUuids() {
        // Brigadier parses without the slash. The trailing space asks for suggestions for the UUID
        // argument.
        var suggestions = server.host.dispatcher().getCompletionSuggestions("shtreimel info ",
                CommandSourceStack.console(server.server)).texts();
        assertTrue(suggestions.contains(boat.toString()), suggestions.toString());
    }
}
