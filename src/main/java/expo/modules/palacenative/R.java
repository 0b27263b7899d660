package expo.modules.palacenative;

public final class R {
  private R() {}
}
