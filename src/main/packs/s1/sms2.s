G4
