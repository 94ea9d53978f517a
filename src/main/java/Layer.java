public final class Layer {
}
