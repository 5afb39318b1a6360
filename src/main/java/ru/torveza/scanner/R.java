package ru.torveza.scanner;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 2131099748;

        private drawable() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131623936;

        private xml() {
        }
    }
}
