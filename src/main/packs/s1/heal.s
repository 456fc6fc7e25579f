V
U
