/* Sample stand-in for the panel's script bundle: the sample template only loads it. */
var libreriasMuestra = true;
