// stand-in for the quametix game host's API, which this project does not hold
package quametix.bi;

public class UserGameInfo {
}
